// Stand-in: the span that marks one emoji in an editor's text, so that it is deleted whole.
package emoji

open class EmojiSpan

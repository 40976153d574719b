// Stand-in: the storage type that app.support.CardViewHelper's second constructor takes.
package storage

interface StorageManager

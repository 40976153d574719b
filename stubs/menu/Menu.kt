// Stand-in: the menu types that app.support.CardViewHelper uses. Only its members.
package menu

class MenuBuilder

interface MenuPresenterCallback {
    fun onActivityCreated(menu: MenuBuilder?, allMenusAreClosing: Boolean)
    fun onOpenSubMenu(menuBuilder: MenuBuilder?): Boolean
}

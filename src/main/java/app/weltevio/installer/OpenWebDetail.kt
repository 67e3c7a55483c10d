/*
 * A no-argument callback that asks the controller to open the mod's web detail URL externally.
 */
package app.weltevio.installer

internal class OpenWebDetail(private val controller: AppController, private val mod: AndroidWorkshopClient.WorkshopMod) : () -> Unit {
        override fun invoke() { controller.openExternalBrowser(mod.webDetailUrl()) }
    }

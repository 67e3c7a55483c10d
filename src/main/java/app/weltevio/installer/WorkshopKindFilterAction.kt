/*
 * Sets the controller's workshop kind filter to the key fixed at construction.
 */
package app.weltevio.installer

internal class WorkshopKindFilterAction(
    private val controller: AppController,
    private val key: String
) : Function0<Unit> {
    override fun invoke() {
        controller.setWorkshopKindFilter(key)
    }
}

/*
 * Wraps one ActionEvent in a mutable event field set at construction.
 */
package app.doc.event

class ActionEventHolder(data: ActionEvent) {
    var event: ActionEvent

    init {
        event = data

    }

}

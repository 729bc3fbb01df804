/*
 * Wraps one DocOperation in a mutable operation field set at construction.
 */
package app.doc.event

class DocOperationHolder(data:DocOperation) {
    var operation: DocOperation

    init {
        operation=data
    }

}

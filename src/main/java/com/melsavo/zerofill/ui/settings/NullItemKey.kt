package com.melsavo.zerofill.ui.settings

/** Valeur par défaut pour un item de liste : renvoie toujours null. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Every item, null included, maps to null regardless of its value.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}

/*
 * Function object for VCardDocument.Companion.escape: invoke treats its bound receiver as the
 * companion and returns whatever escape returns.
 */
package de.teltedex.caldavmail.domain

import kotlin.jvm.internal.FunctionReferenceImpl

private class EncodedFieldEscape8(owner: Any?) : FunctionReferenceImpl(1, owner, VCardDocument.Companion::class.java, "escape", "escape(Ljava/lang/String;)Ljava/lang/String;", 0), (String) -> String {
  override fun invoke(value: String): String = (receiver as VCardDocument.Companion).escape(value)
}

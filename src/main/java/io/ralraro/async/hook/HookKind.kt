/*
 * Lists the hook types; an HTTP hook reports HTTP as its kind.
 */
package io.ralraro.async.hook

enum class HookKind {
    HTTP,
    SCRIPT
}

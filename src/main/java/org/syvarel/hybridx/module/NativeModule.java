/*
 * Contract for modules run with a command, a parameter and a JsCallback.
 */
package org.syvarel.hybridx.module;

public interface NativeModule {

    void execute(JsCallback callback, String cmd, String param);

    void destroy();
}

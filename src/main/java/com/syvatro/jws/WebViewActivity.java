/*
 * Declares an empty class with no members or behavior.
 */
package com.syvatro.jws;

public class WebViewActivity {
}

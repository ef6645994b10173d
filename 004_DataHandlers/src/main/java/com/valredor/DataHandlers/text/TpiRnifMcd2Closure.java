/*
 * Declares an empty package-private class with no members.
 */
package com.valredor.DataHandlers.text;

class TpiRnifMcd2Closure {}

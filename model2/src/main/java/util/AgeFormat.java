/*
 * Two unit names only; no conversion between them is done here.
 */
package util;

/**
 * Unit in which ages are shown: millions of years (Ma) or thousands of years (Ka).
 */
public enum AgeFormat {

    MA, KA
}

/*
 * Two static fields: an int and an initially empty base path.
 */
package ml.branham.bss;

public class Values {

    static int Dist;

    static String basepath = "";
}

/*
 * Three constants, CORNER, EDGE and FULL, with no behavior.
 */
package com.selvivo.puzzlelibrary.enums;

public enum Type {
    CORNER, EDGE, FULL
}

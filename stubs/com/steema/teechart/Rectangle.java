package com.steema.teechart;

/**
 * Stand-in for Steema TeeChart's Rectangle: the bounds a legend resolver hands back as it gets them.
 */
public class Rectangle {
}

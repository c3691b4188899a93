package com.valvatra.lemon.bean;

/**
 * An order summary. Declared by OrderformActivity but never filled, so it carries no fields.
 */
public class Orderinfo {
}

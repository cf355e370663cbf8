/*
 * Marker annotation for methods, retained at runtime so reflection can detect it.
 */
package com.bratavio.beeks.sdk.commands;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Ready { }

/*
 * Declares an empty serializable class with no fields or methods.
 */
package com.telritra.update.entity;

import java.io.Serializable;

public class UpdateBeanConfig implements Serializable {
}

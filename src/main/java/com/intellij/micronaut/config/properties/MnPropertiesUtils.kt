package com.intellij.micronaut.config.properties

import com.intellij.lang.properties.psi.impl.PropertyImpl
import com.intellij.lang.properties.psi.impl.PropertyKeyImpl
import com.intellij.lang.properties.psi.impl.PropertyValueImpl

object MnPropertiesUtils {
  fun getPropertyKey(property: PropertyImpl): PropertyKeyImpl? = property.children.filterIsInstance<PropertyKeyImpl>().firstOrNull()

  /** Null for a property without a value. */
  fun getPropertyValue(property: PropertyImpl): PropertyValueImpl? = property.children.filterIsInstance<PropertyValueImpl>().firstOrNull()
}

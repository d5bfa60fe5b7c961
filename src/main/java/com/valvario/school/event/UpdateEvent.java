/*
 * Empty event class with no fields or methods.
 */
package com.valvario.school.event;

public class UpdateEvent {

}

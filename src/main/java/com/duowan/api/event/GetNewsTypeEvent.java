/*
 * Declares an event type that holds no fields or methods.
 */
package com.duowan.api.event;

public class GetNewsTypeEvent {
}

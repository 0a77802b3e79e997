/*
 * Extends FscBwCallback without adding any members of its own.
 */
package com.brinovia.wifi.tcp

interface FscClientBwBwCallback : FscBwCallback {
}

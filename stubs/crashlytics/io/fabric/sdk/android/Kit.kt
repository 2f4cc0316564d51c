/*
 * Stands in for Fabric's Kit (io.fabric.sdk.android): a service Fabric.with starts; here only a type.
 */
package io.fabric.sdk.android

abstract class Kit

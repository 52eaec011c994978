/*
 * Stand-in for JSR-120 (Wireless Messaging API), which MicroEmulator 2.0.4
 * lacks and no registry serves: only the members that SmsSender uses.
 */
package javax.wireless.messaging;

/**
 * Unlike JSR-120's Message, it declares no getAddress, setAddress or getTimestamp.
 */
public interface Message {
}

package net.jalnedor.appdriver.sdk;

/**
 * Options handed to setup; AdaCore keeps them, and nothing reads one yet.
 */
public class ADAServiceOption {
}

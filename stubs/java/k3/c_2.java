// Stand-in for the push SDK's environment enum (the SDK is not served on any registry).
package k3;

public enum c_2 {
    development,
    production
}

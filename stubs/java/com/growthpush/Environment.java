// Stand-in for the push SDK's environment enum (the SDK is not served on any registry).
package com.growthpush;

public enum Environment {
    development,
    production
}

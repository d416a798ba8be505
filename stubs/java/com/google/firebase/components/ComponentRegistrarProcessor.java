// Stand-in for Firebase's com.google.firebase.components.ComponentRegistrarProcessor (Firebase is
// not served by Maven Central). Only the member the app implements: the components that a
// registrar's processing gives.
package com.google.firebase.components;

import java.util.List;

public interface ComponentRegistrarProcessor {
    List processRegistrar(ComponentRegistrar componentRegistrar);
}

// Stand-in for Firebase's com.google.firebase.components.ComponentRegistrar (Firebase is not
// served by Maven Central). Only the member the app calls: the registrar's components.
package com.google.firebase.components;

import java.util.List;

public interface ComponentRegistrar {
    List getComponents();
}

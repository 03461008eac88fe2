// Stand-in for the Firebase SDK's entry object, which no registry reached here serves.
package com.google.firebase

/** The root that the Firebase extension properties (e.g. remoteConfig) hang on. */
object Firebase

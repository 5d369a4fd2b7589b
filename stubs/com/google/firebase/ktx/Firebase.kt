// Stand-in for Firebase's Kotlin entry point (firebase-common-ktx), which no registry here serves.
// Only what HomeActivity calls: the Firebase object that remoteConfig hangs on.
package com.google.firebase.ktx

object Firebase

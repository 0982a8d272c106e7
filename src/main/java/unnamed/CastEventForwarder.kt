package unnamed

import com.telvizo.telvizo.MainActivity

/** Lets the cast service reach the activity whose channels carry its events to Dart. */
class CastEventForwarder(val activity: MainActivity)

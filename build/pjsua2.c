/* Built as target/native/libpjsua2.so so that System.loadLibrary("pjsua2") succeeds off-device; the calls themselves go to the Java stand-in in stubs/java/org/pjsip/pjsua2. */

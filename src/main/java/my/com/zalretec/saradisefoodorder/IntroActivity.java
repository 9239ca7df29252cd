/*
 * Declares an empty class with no fields, methods or superclass beyond Object.
 */
package my.com.zalretec.saradisefoodorder;

public class IntroActivity {
}

/*
 * Declares a public class with no fields or methods.
 */
package quaretia.io.quaretia;

public class TeachingSubjects {
}

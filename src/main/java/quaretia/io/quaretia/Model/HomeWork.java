/*
 * Declares a public model class with no fields, constructors beyond the default, or methods.
 */
package quaretia.io.quaretia.Model;

public class HomeWork {
}

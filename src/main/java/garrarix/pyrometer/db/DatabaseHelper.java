/*
 * Declares a type with no fields or methods of its own.
 */
package garrarix.pyrometer.db;

public class DatabaseHelper 
{
}

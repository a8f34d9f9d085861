/*
 * Declares an empty marker interface with no members.
 */
package markers

interface Token

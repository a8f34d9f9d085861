/*
 * Declares an empty interface with no members.
 */
package wiring

interface Owner

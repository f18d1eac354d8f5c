/*
 * Declares no members; the class body is empty.
 */
package cn.talreren.resource.security;

public class SecConstants {
}

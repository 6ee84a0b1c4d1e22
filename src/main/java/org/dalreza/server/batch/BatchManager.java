/*
 * Declares an empty public class with no fields or methods.
 */
package org.dalreza.server.batch;

public class BatchManager
{
}

/*
 * Declares a single predicate deciding whether a given URI is accepted.
 */
package de.drariren.updater.client.proxy;

import java.net.URI;

public interface UriFilter
{
	boolean accept(URI uri);
}

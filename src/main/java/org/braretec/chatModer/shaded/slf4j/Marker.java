package org.braretec.chatModer.shaded.slf4j;

import java.io.Serializable;
import java.util.Iterator;

/**
 * A named tag that can hold references to other markers. Equality and hash code rest on the name
 * alone, so separate instances with the same name count as equal in sets and maps. contains
 * searches references recursively, not just direct ones. hasChildren is deprecated in favour of
 * hasReferences, which answers the same question. As a Serializable type, implementations must
 * keep their state serializable.
 */
public interface Marker extends Serializable {

    /**
     * This constant represents any marker, including a null marker.
     */
    String ANY_MARKER = "*";

    /**
     * This constant represents any marker with a non-null value.
     */
    String ANY_NON_NULL_MARKER = "+";

    /**
     * Get the name of this Marker.
     *
     * @return name of marker
     */
    public String getName();

    /**
     * Add a reference to another Marker.
     *
     * @param reference a reference to another marker
     * @throws IllegalArgumentException if 'reference' is null
     */
    public void add(Marker reference);

    /**
     * Remove a marker reference.
     *
     * @param reference the marker to remove
     * @return true if reference could be found and removed, false otherwise.
     */
    public boolean remove(Marker reference);

    /**
     * @return true if this Marker has at least one reference
     * @deprecated
     *
     * This method is mistakenly named, it should be called hasReferences
     * instead.
     */
    @Deprecated
    public boolean hasChildren();

    /**
     * Does this marker have any references?
     *
     * @return true if this marker has one or more references, false otherwise
     */
    public boolean hasReferences();

    /**
     * Returns an Iterator which can be used to iterate over the references of
     * this marker. An empty iterator is returned if this marker has no
     * references.
     *
     * @return Iterator over the references of this marker
     */
     public Iterator<Marker> iterator();

    /**
     * Does this Marker contain a reference to the 'other' marker?
     *
     * <p>
     * Note that this method will recursively descend through all the contained
     * markers to find the 'other' marker.</p>
     *
     * @param other The marker to search for.
     * @return true, if this Marker has a reference to 'other', false otherwise
     * @throws IllegalArgumentException If 'other' is null
     */
    public boolean contains(Marker other);

    /**
     * Does this Marker contain a reference with the "name" name?
     *
     * @param name The name to search for.
     * @return true, if this Marker has a reference to a Marker having "name",
     * false otherwise
     * @throws IllegalArgumentException If 'name' is null
     */
    public boolean contains(String name);

    /**
     * Markers are considered equal if they have the same name.
     * For completeness, if the <code>o</code> variable is a 
     * String object, then a simple String equality check is made against
     * the name of this marker.
     */
    @Override
    public boolean equals(Object o);

    /**
     * Compute the hash code based on the name of this marker.
     *
     */
    @Override
    public int hashCode();

}

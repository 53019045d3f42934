package com.welnonex.communication.pojos;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps source contacts or rings and a filtered copy that each search narrows in place, so a
 * growing request only re-checks what the previous request left.
 */
public class SearchContact {

    // source data
    private List<RingEntryContact> _contacts = null;
    private Hashtable<String, List<RingEntryContact>> _rings = null;

    // filtered data
    private List<RingEntryContact> _filteredContacts = null;
    private Hashtable<String, List<RingEntryContact>> _filteredRings = null;

    /**
     * The last request, shared by both searches. A request that holds it filters the previous
     * result further. Any other one restarts from the source.
     */
    private String _lastSearchReq = "";

    public SearchContact(Hashtable<String, List<RingEntryContact>> rings) {
        setRings(rings);
    }

    public SearchContact(List<RingEntryContact> contacts) {
        setContacts(contacts);
    }

    /**
     * Null or empty input sets the source to null, so searchContactByRingLevel then returns null.
     * Otherwise the entries are copied into a list owned here.
     */
    public void setContacts(List<RingEntryContact> contacts) {
        // copy received contacts to main list, filtered list is reset below
        if (contacts == null || contacts.size() <= 0)
            _contacts = null;
        else {
            if (_contacts == null)
                _contacts = new ArrayList<RingEntryContact>();
            else if (!_contacts.isEmpty())
                _contacts.clear();

            _contacts.addAll(contacts);
        }

        resetFilteredContacts();
    }

    /**
     * putAll copies only the table entries, so the ring lists are still the caller's.
     * resetFilteredRings copies each of them before any filtering.
     */
    public void setRings(Hashtable<String, List<RingEntryContact>> rings) {
        // copy received rings to main table, filtered table is reset below
        if (rings == null || rings.size() <= 0) {
            _rings = null;
        } else {
            if (_rings == null)
                _rings = new Hashtable<String, List<RingEntryContact>>();
            else if (!_rings.isEmpty())
                _rings.clear();

            _rings.putAll(rings);
        }

        resetFilteredRings();
    }

    private void resetFilteredContacts() {
        if (_contacts == null || _contacts.isEmpty())
            _filteredContacts = null;
        else {
            if (_filteredContacts == null)
                _filteredContacts = new ArrayList<RingEntryContact>();
            else if (!_filteredContacts.isEmpty())
                _filteredContacts.clear();

            _filteredContacts.addAll(_contacts);
        }
    }

    private void resetFilteredRings() {
        if (_rings == null || _rings.isEmpty())
            _filteredRings = null;
        else {
            if (_filteredRings == null)
                _filteredRings = new Hashtable<String, List<RingEntryContact>>();
            else if (!_filteredRings.isEmpty())
                _filteredRings.clear();

            // copies each ring's list so filtering never alters the source rings
            for (Map.Entry<String, List<RingEntryContact>> ring : _rings.entrySet())
                _filteredRings.put(ring.getKey(), new ArrayList<RingEntryContact>(ring.getValue()));
        }
    }

    /**
     * Returns the same list instance on every call, and later searches or setContacts change it.
     * For example, "ab" then "abc" filters the "ab" result, and going back to "ab" or on to "abd"
     * rebuilds it from the source.
     */
    public List<RingEntryContact> searchContactByRingLevel(String request) {
        // checks request and source values
        if (request == null || _contacts == null || _contacts.isEmpty())
            return null;

        // a request that does not hold the last one needs a fresh filter for contacts
        if (!request.contains(_lastSearchReq))
            resetFilteredContacts();

        // goes through contacts
        final Iterator<RingEntryContact> it = _filteredContacts.iterator();
        while (it.hasNext()) {
            // gets current contact
            final RingEntryContact contact = it.next();

            // removes the current contact if the request is not in its title
            if (!contact.title().contains(request))
                it.remove();
        }

        // Stored only after filtering, so the next longer request builds on this result.
        _lastSearchReq = request;
        return _filteredContacts;
    }

    /**
     * Same narrowing rule as searchContactByRingLevel. Rings left with no matching contacts are
     * dropped, and the returned table is the one reused by later calls.
     */
    public Hashtable<String, List<RingEntryContact>> searchContact(String request) {
        // checks request and source values
        if (request == null || _rings == null || _rings.isEmpty())
            return null;

        // a request that does not hold the last one needs a fresh filter for rings
        if (!request.contains(_lastSearchReq))
            resetFilteredRings();

        // goes through rings
        Iterator<List<RingEntryContact>> it = _filteredRings.values().iterator();
        // Removing through the values iterator also removes that key's entry from the table.
        while (it.hasNext()) {
            final List<RingEntryContact> ring = it.next();

            // goes through ring's contacts
            final Iterator<RingEntryContact> it2 = ring.iterator();
            while (it2.hasNext()) {
                // gets current contact
                final RingEntryContact contact = it2.next();

                // removes the current contact if the request is not in its title
                if (!contact.title().contains(request))
                    it2.remove();
            }

            // removes the current ring if it has no contacts left
            if (ring.isEmpty())
                it.remove();
        }

        _lastSearchReq = request;
        return _filteredRings;
    }
}

/*
 * Multimap from any key, such as a geometry or beacon, to the rules that use it; lookups rely on
 * the keys' equals and hashCode. Each key's rules keep insertion order, and a rule added twice is
 * kept once.
 */
package au.com.melmeren.point.net.engine.geometry;

import au.com.melmeren.rules.model.rule.Rule;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Maps a geometry or a beacon to the rules that use it. */
public class GeometryIndex {
    private final Map<Object, Set<Rule>> rules = new HashMap<>();

    public void addRule(Object key, Rule rule) {
        Set<Rule> set = rules.get(key);
        if (set == null) {
            set = new LinkedHashSet<>();
            rules.put(key, set);
        }
        set.add(rule);
    }

    /** Never null. */
    public Set<Rule> getRules(Object key) {
        Set<Rule> set = rules.get(key);
        // Callers get a read-only view, so additions go through addRule only.
        return set == null ? Collections.<Rule>emptySet() : Collections.unmodifiableSet(set);
    }
}

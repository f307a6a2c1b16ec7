package com.elranor.zippyapi;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * A class for holding the body required to query businesses
 */
public class BusinessQueryBody {

    /**
     * A container for queries
     */
    ArrayList<Query> query;

    /**
     * A limit on the number of results
     */
    public int _limit;

    /**
     * A list of searches
     */
    public class Query {

        /**
         * The type of query, i.e: contains, isEqualTo, in
         */
        public String type;

        /**
         * The field to search by
         */
        public String field;

        /**
         * The value to search
         */
        public ArrayList<Integer> value;

        /**
         * A constructor for searching by a field and a value
         * @param t Search type i.e: 'contains', 'isEqualTo', 'in'
         * @param f The name of the field
         * @param v The value to search for
         */
        Query(String t, String f, @NonNull ArrayList<Integer> v) {

            // The list is kept by reference, so later changes to the caller's list show up in the
            // query.
            this.type = t;
            this.field = f;
            this.value = v;
        }
    };

    /**
     * Constructor for creating a query when searching for business IDs
     * @param businessids A list of business id's to lookup from the api
     */
    BusinessQueryBody(@NonNull ArrayList<Integer> businessids) {
        query = new ArrayList<>();
        // Always one "in" query on field "id", e.g. ids [3, 7] give type "in", field "id", value
        // [3, 7].
        query.add(new Query("in", "id", businessids));
        // The limit equals the number of ids, so at most that many results come back; an empty
        // list gives 0.
        _limit = businessids.size();
    }
}

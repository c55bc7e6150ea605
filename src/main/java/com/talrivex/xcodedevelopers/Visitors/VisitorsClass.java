/*
 * Holds one visit: the visitor's user id and the time of the visit. The adapter and fragment fill
 * it from a ParseObject through ParseUtilities.toObjectSafely.
 */
package com.talrivex.xcodedevelopers.Visitors;

import java.util.Date;

public class VisitorsClass {
    String user_visitor;
    Date user_visited;

    public VisitorsClass(String user_visitor, Date user_visited) {
        this.user_visitor = user_visitor;
        this.user_visited = user_visited;
    }

    public VisitorsClass() {
    }

    public Date getUser_visited() {
        return user_visited;
    }

    public String getUser_visitor() {
        return user_visitor;
    }

    public void setUser_visited(Date user_visited) {
        this.user_visited = user_visited;
    }

    public void setUser_visitor(String user_visitor) {
        this.user_visitor = user_visitor;
    }
}

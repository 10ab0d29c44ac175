/*
 * Stand-in for Firebase's ValueEventListener: gets the data at a reference, or why it cannot.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}

package com.google.firebase.database;

/**
 * Stand-in for Firebase's ValueEventListener: gets the data at a reference, or why it cannot.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}

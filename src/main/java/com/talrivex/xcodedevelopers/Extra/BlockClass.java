/*
 * Holds a single user_block string, set through the constructor or setter; the no-argument
 * constructor leaves it null.
 */
package com.talrivex.xcodedevelopers.Extra;

public class BlockClass {
    String user_block;
    public BlockClass(String user_block) {
        this.user_block = user_block;
    }

    public String getUser_block() {
        return user_block;
    }

    public void setUser_block(String user_block) {
        this.user_block = user_block;
    }

    public BlockClass() {
    }
}

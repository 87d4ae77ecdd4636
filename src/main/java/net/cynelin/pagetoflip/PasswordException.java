package net.cynelin.pagetoflip;

/**
 * A pdf that cannot be read without its password.
 */
public class PasswordException extends Exception {

    public PasswordException(String message) {
        super(message);
    }
}

/*
 * Login result: whether the pass matched, how many attempts are left, and the lockout timer.
 */
package com.dalvomex.wisablueflushapp.Model;

public class LoginModel
{
    public boolean passCorrect;
    public int attemptsLeft;
    public int lockoutTimer;
}

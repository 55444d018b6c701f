package com.telvetro.jean;

/**
 * Callback shapes: V = returns nothing, R = returns a value; the digit is the argument count.
 */
public class Do {
    public interface V1<A> {
        void Do(A a);
    }

    public interface V2<A, B> {
        void Do(A a, B b);
    }

    public interface R0<R> {
        R Do();
    }

    public interface R1<R, A> {
        R Do(A a);
    }
}

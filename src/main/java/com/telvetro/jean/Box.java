package com.telvetro.jean;

/**
 * Mutable holders, so anonymous classes can hand values back out.
 */
public class Box {
    public static class B1<T> {
        public T content;

        public B1() {
        }

        public B1(T content) {
            this.content = content;
        }
    }

    public static class B2<A, B> {
        public A a;
        public B b;

        public B2(A a, B b) {
            this.a = a;
            this.b = b;
        }
    }
}

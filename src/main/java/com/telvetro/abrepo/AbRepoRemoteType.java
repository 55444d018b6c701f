/*
 * Source kinds to pick from when asking for a remote repo URL.
 */
package com.telvetro.abrepo;

public enum AbRepoRemoteType {
    ReadFromWeb,
    ReadFromCdn,
    ReadFromStreamingAssets,
}

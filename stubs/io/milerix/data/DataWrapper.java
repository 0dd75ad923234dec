// Stand-in for the platform data library's data handle: what the target writers take as their input.
package io.milerix.data;

public interface DataWrapper {
}

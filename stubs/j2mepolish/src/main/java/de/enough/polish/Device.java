// Stand-in for J2ME Polish's Device: the device a build is for. Nothing here reads it.
package de.enough.polish;

public class Device {
}

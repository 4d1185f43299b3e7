// Stand-in for the host platform: a logger (the module writes nothing through it).
package kd.bos.logging;

public interface Log {
}

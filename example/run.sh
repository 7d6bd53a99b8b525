#!/usr/bin/env bash
# Compiles the example with plain javac, the processor jar from target/ on its classpath, and runs it.
set -euo pipefail
cd "$(dirname "$0")/.."
jar=$(ls target/prompt-text-processor-*.jar)
exports=()
for package in api code processing tree util; do
    exports+=("-J--add-exports=jdk.compiler/com.sun.tools.javac.$package=ALL-UNNAMED")
done
classes=$(mktemp -d)
javac "${exports[@]}" -cp "$jar" -d "$classes" example/demo/Greeter.java
java -cp "$jar:$classes:example" demo.Greeter

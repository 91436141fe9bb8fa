#!/bin/bash
# Stand-in for the FX/OS board on a serial line: makes a pseudo-terminal at the path it is given
# and sends back every byte it receives. Usage: stubs/echo-board.sh /tmp/fxboard
exec socat PTY,link="$1",raw,echo=0 EXEC:cat

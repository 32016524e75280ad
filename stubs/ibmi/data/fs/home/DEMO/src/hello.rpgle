**free
dsply 'Hello from the IFS';
*inlr = *on;

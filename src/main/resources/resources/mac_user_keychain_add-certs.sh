#!/bin/bash
# Trusts the certificate file $1 in the user's login keychain; exits 0 when it did.
security add-trusted-cert -r trustRoot -k "$HOME/Library/Keychains/login.keychain-db" "$1"
